CREATE TABLE IF NOT EXISTS t_roles (
    id_roles BIGSERIAL PRIMARY KEY,
    descripcion VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_documento (
    id_documento BIGSERIAL PRIMARY KEY,
    nombre VARCHAR(255),
    generado BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_documento_roles (
    id_documento BIGINT REFERENCES t_documento (id_documento),
    id_roles BIGINT REFERENCES t_roles (id_roles)
);

CREATE TABLE IF NOT EXISTS t_seccion_documento (
    id_seccion_documento BIGSERIAL PRIMARY KEY,
    id_documento BIGINT REFERENCES t_documento (id_documento),
    texto TEXT,
    embedding TEXT,
    generado BIGINT DEFAULT 0,
    score DOUBLE PRECISION NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_conversacion (
    id_conversacion BIGSERIAL PRIMARY KEY,
    identificador VARCHAR(255),
    usuario VARCHAR(255),
    fecha TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_conversacion_detalle (
    id_conversacion_detalle BIGSERIAL PRIMARY KEY,
    id_conversacion BIGINT REFERENCES t_conversacion (id_conversacion),
    rol VARCHAR(50),
    mensaje TEXT,
    score DOUBLE PRECISION,
    tokens INTEGER,
    fecha TIMESTAMP,
    pregunta TEXT
);
