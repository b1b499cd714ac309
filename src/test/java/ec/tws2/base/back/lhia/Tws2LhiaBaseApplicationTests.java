/*
 * Integration tests that start the whole application on a random port and call its endpoints
 * through TestRestTemplate. JdbcTemplate seeds and reads database rows directly, alongside the
 * HTTP calls. The helpers documento and detalle insert roles, documents, sections and conversation
 * details and get the new ids back through RETURNING. preguntar posts a question body and unwraps
 * the answer text, and conUsuario adds the Basic credentials. Several assertions expect specific
 * passages and counts, so they rely on the database content and the model responses the running
 * application produces.
 */
package ec.tws2.base.back.lhia;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ec.tws2.base.back.lhia.data.RespuestaRobot;
import ec.tws2.base.back.lhia.service.BaseRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class Tws2LhiaBaseApplicationTests {

    /**
     * Bound to the random port; calls made on it directly carry no credentials.
     */
    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Called directly to test searching and conversation saving without going through HTTP.
     */
    @Autowired
    BaseRepository baseRepository;

    @Test
    void soloElSaludoAnonimoSinCredenciales() {
        assertThat(rest.getForObject("/base/anonimo", String.class)).isEqualTo("Hola anonimo");
        // The single configured user reaches both the admin and the user greeting.
        assertThat(conUsuario().getForObject("/base/admin", String.class)).isEqualTo("Hola admin");
        assertThat(conUsuario().getForObject("/base/user", String.class)).isEqualTo("Hola user");
        // Unauthenticated calls get 401, not 403, because HTTP Basic challenges them instead of
        // denying them.
        assertThat(rest.getForEntity("/base/user", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.getForEntity("/base/generaNumTokens", Void.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.postForEntity("/base/questionV2", Map.of("question", "hola"), String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        // The right user name with a wrong password is also rejected with 401.
        assertThat(rest.withBasicAuth("lhia", "otra").postForEntity("/base/questionV2", Map.of("question", "hola"), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void questionV2RespondeConElPasajeDeIndustriasEjemploONada() {
        assertThat(preguntar("/base/questionV2", "¿Cuál es el horario de atención?")).contains("lunes a viernes de 08:00 a 17:00");
        // A question that matches no passage yields an empty answer rather than an error.
        assertThat(preguntar("/base/questionV2", "xyzzy plugh")).isEmpty();
    }

    @Test
    void questionV3DanecVentasRespondeConElHistoricoDelCliente() {
        assertThat(preguntar("/base/questionV3DanecVentas", "¿Cuántas unidades de jabón compró el cliente 2002?")).contains("540 unidades");
    }

    @Test
    void questionV3VCisneRespondeConLasOperacionesDeLaCaja() {
        assertThat(preguntar("/base/questionV3VCisne", "¿Qué necesito para abrir una cuenta de ahorros?")).contains("cédula de identidad");
    }

    @Test
    void questionV3AcademicoRespondeConLosApuntesDeMarketing() {
        assertThat(preguntar("/base/questionV3Academico", "¿Qué elementos tiene el marketing mix?")).contains("plaza y promoción");
    }

    @Test
    void imagenVerificadaPorElModelo() {
        // The POST has no body; the returned map holds the model's JSON text under content and a
        // positive prompt_tokens count.
        Map<?, ?> respuesta = conUsuario().postForObject("/base/lista/imagen", null, Map.class);
        assertThat(respuesta.get("content")).isEqualTo("{\"respuesta\": false}");
        assertThat((Integer) respuesta.get("prompt_tokens")).isPositive();
    }

    @Test
    void generaEmbEmbebeLasSeccionesPendientes() {
        // A random role name keeps this document apart from rows created by other tests or earlier
        // runs.
        long idDocumento = documento("rol-" + UUID.randomUUID(), "Las vacaciones se solicitan con quince dias de anticipacion.");
        // The response is ignored and the database is read right afterwards, so the test relies on
        // the embeddings being written by the time the call returns.
        conUsuario().getForEntity("/base/generaEmb", Void.class);
        Map<String, Object> seccion = jdbc.queryForMap("SELECT generado, embedding FROM t_seccion_documento WHERE id_documento = ?", idDocumento);
        // generado goes from 0, as set in documento, to 1. The embedding is stored as
        // comma-separated text holding 3072 numbers.
        assertThat(seccion.get("generado")).isEqualTo(1L);
        assertThat(((String) seccion.get("embedding")).split(",")).hasSize(3072);
    }

    @Test
    void findProductsByQuestionRespondeConLasSeccionesDelRolYGuardaLaConversacion() {
        String rol = "rol-" + UUID.randomUUID(), identificador = UUID.randomUUID().toString();
        documento(rol, "Las vacaciones se solicitan con quince dias de anticipacion al jefe inmediato.",
                "El uniforme de la planta es obligatorio de lunes a viernes.");
        // Embeddings are generated first so the two sections can be found by similarity before any
        // question is asked.
        baseRepository.generateEmbeddingsForProducts();

        assertThat(baseRepository.findProductsByQuestion("¿Con cuántos días de anticipación se solicitan las vacaciones?", rol, identificador, "ana"))
                .isEqualTo("Las vacaciones se solicitan con quince dias de anticipacion al jefe inmediato.");
        // An empty question gets a fallback message starting with "No se encontró información"
        // instead of a section.
        assertThat(baseRepository.findProductsByQuestion("", rol, identificador, "ana")).startsWith("No se encontró información");
        assertThat(baseRepository.findProductsByQuestion("¿Es obligatorio el uniforme de la planta?", rol, identificador, "ana"))
                .isEqualTo("El uniforme de la planta es obligatorio de lunes a viernes.");

        List<Map<String, Object>> detalles = jdbc.queryForList("SELECT d.rol, d.tokens, d.pregunta, c.usuario FROM t_conversacion_detalle d "
                + "JOIN t_conversacion c ON c.id_conversacion = d.id_conversacion WHERE c.identificador = ? ORDER BY d.id_conversacion_detalle", identificador);
        // Three questions under one identificador share one conversation: one system prompt, then
        // a user/assistant pair per question, so 1 + 3 × 2 = 7 rows.
        assertThat(detalles).extracting(d -> d.get("rol")).containsExactly("system", "user", "assistant", "user", "assistant", "user", "assistant");
        assertThat(detalles).extracting(d -> d.get("usuario")).containsOnly("ana");
        // Index 3 is the user turn of the empty question, and its pregunta column is expected to
        // read "usuario: hola".
        assertThat(detalles.get(3).get("pregunta")).isEqualTo("usuario: hola");
        // subList(1, 7) covers indexes 1 to 6, so every row except the system prompt must have
        // counted tokens.
        assertThat(detalles.subList(1, 7)).allSatisfy(d -> assertThat((Integer) d.get("tokens")).isPositive());
    }

    @Test
    void generaNumTokensCuentaLosMensajesDeUsuarioYAsistente() {
        // Both rows start at zero tokens; the 1991 date keeps them out of the 1990 range that
        // tokensSumadosEntreDosFechas sums.
        Long usuario = detalle("user", 0, "1991-01-01");
        Long sistema = detalle("system", 0, "1991-01-01");
        // Only the user row is expected to receive a count; the system row stays at zero.
        conUsuario().getForEntity("/base/generaNumTokens", Void.class);
        String tokens = "SELECT tokens FROM t_conversacion_detalle WHERE id_conversacion_detalle = ?";
        assertThat(jdbc.queryForObject(tokens, Integer.class, usuario)).isPositive();
        assertThat(jdbc.queryForObject(tokens, Integer.class, sistema)).isZero();
    }

    @Test
    void tokensSumadosEntreDosFechas() {
        // Clearing 1990 first makes the sum exact, so rows from earlier runs cannot inflate it.
        jdbc.update("DELETE FROM t_conversacion_detalle WHERE fecha BETWEEN '1990-01-01' AND '1990-12-31'");
        detalle("assistant", 5, "1990-06-01");
        detalle("assistant", 7, "1990-06-02");
        // Dates are passed as yyyy/MM/dd query parameters. 5 + 7 = 12 for 1990, and a range with
        // no rows returns 0, not null.
        assertThat(conUsuario().postForObject("/base/lista/conversacion/tokens?fecha1=1990/01/01&fecha2=1990/12/31", null, Integer.class)).isEqualTo(12);
        assertThat(conUsuario().postForObject("/base/lista/conversacion/tokens?fecha1=1980/01/01&fecha2=1980/12/31", null, Integer.class)).isZero();
    }

    @Test
    void imagenesServidasConSuTipoO404() throws Exception {
        // Creates the academico subfolder and takes its parent, the images root that /complements/
        // serves from.
        Path imagenes = Files.createDirectories(Path.of("/opt/spring_back/lhia/danec/imagenes/academico")).getParent();
        String nombre = UUID.randomUUID().toString();
        Path png = Files.write(imagenes.resolve(nombre + ".png"), new byte[] {1, 2, 3});
        Path jpg = Files.write(imagenes.resolve("academico/" + nombre + ".JPG"), new byte[] {4, 5});
        Path sinExtension = Files.write(imagenes.resolve(nombre), new byte[] {6});
        try {
            // The content type follows the extension: .png gives image/png, an upper-case .JPG
            // gives image/jpeg, and no extension gives application/octet-stream.
            ResponseEntity<byte[]> imagen = conUsuario().getForEntity("/complements/" + nombre + ".png", byte[].class);
            assertThat(imagen.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_PNG);
            assertThat(imagen.getBody()).containsExactly(1, 2, 3);
            assertThat(conUsuario().getForEntity("/complements/academico/" + nombre + ".JPG", byte[].class).getHeaders().getContentType())
                    .isEqualTo(MediaType.IMAGE_JPEG);
            assertThat(conUsuario().getForEntity("/complements/" + nombre, byte[].class).getHeaders().getContentType())
                    .isEqualTo(MediaType.APPLICATION_OCTET_STREAM);
            // The .png exists only in the root, so asking for it under academico/ returns 404;
            // each path is resolved inside its own folder.
            assertThat(conUsuario().getForEntity("/complements/academico/" + nombre + ".png", byte[].class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        } finally {
            // Runs in finally so the files are removed from the shared folder even when an
            // assertion fails.
            for (Path archivo : List.of(png, jpg, sinExtension)) {
                Files.delete(archivo);
            }
        }
    }

    /**
     * Inserts a role, then a document with generado 0 linked to that role, then one section per
     * text. Returns the document id for later queries.
     */
    private long documento(String rol, String... textos) {
        Long idRol = jdbc.queryForObject("INSERT INTO t_roles (descripcion) VALUES (?) RETURNING id_roles", Long.class, rol);
        Long idDocumento = jdbc.queryForObject("INSERT INTO t_documento (nombre, generado) VALUES ('Reglamento interno', 0) RETURNING id_documento", Long.class);
        jdbc.update("INSERT INTO t_documento_roles (id_documento, id_roles) VALUES (?, ?)", idDocumento, idRol);
        for (String texto : textos) {
            jdbc.update("INSERT INTO t_seccion_documento (id_documento, texto) VALUES (?, ?)", idDocumento, texto);
        }
        return idDocumento;
    }

    /**
     * Inserts a detail row with no conversation id, a fixed message, the given token count and a
     * timestamp cast from a yyyy-MM-dd string. Returns the new row's id.
     */
    private Long detalle(String rol, int tokens, String fecha) {
        return jdbc.queryForObject("INSERT INTO t_conversacion_detalle (rol, mensaje, tokens, fecha) VALUES (?, 'hola, ¿cómo estás?', ?, CAST(? AS TIMESTAMP)) "
                + "RETURNING id_conversacion_detalle", Long.class, rol, tokens, fecha);
    }

    /**
     * Uses the same keys as ClienteConsumo and a fresh identificador on every call, and returns
     * only the answer text.
     */
    private String preguntar(String endpoint, String pregunta) {
        Map<String, String> cliente = Map.of("question", pregunta, "descripcion", "",
                "identificador", UUID.randomUUID().toString(), "usuario", "prueba");
        return conUsuario().postForObject(endpoint, cliente, RespuestaRobot.class).getRespuesta();
    }

    /**
     * TestRestTemplate.withBasicAuth returns a new template with the credentials, so rest itself
     * stays anonymous.
     */
    private TestRestTemplate conUsuario() {
        return rest.withBasicAuth("lhia", "lhia");
    }
}
