package ec.tws2.base.back.lhia;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.UUID;

import ec.tws2.base.back.lhia.data.RespuestaRobot;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class Tws2LhiaBaseApplicationTests {

    @Autowired
    TestRestTemplate rest;

    @Test
    void saludosAbiertosYPreguntaSinCredencialesRechazada() {
        assertThat(rest.getForObject("/base/anonimo", String.class)).isEqualTo("Hola anonimo");
        assertThat(rest.getForObject("/base/admin", String.class)).isEqualTo("Hola admin");
        assertThat(rest.getForObject("/base/user", String.class)).isEqualTo("Hola user");
        assertThat(rest.postForEntity("/base/questionV2", Map.of("question", "hola"), String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.withBasicAuth("lhia", "otra").postForEntity("/base/questionV2", Map.of("question", "hola"), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void questionV2RespondeConElPasajeDeIndustriasEjemploONada() {
        assertThat(preguntar("/base/questionV2", "¿Cuál es el horario de atención?")).contains("lunes a viernes de 08:00 a 17:00");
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
        Map<?, ?> respuesta = rest.postForObject("/base/lista/imagen", null, Map.class);
        assertThat(respuesta.get("content")).isEqualTo("{\"respuesta\": false}");
        assertThat((Integer) respuesta.get("prompt_tokens")).isPositive();
    }

    private String preguntar(String endpoint, String pregunta) {
        Map<String, String> cliente = Map.of("question", pregunta, "descripcion", "",
                "identificador", UUID.randomUUID().toString(), "usuario", "prueba");
        return rest.withBasicAuth("lhia", "lhia").postForObject(endpoint, cliente, RespuestaRobot.class).getRespuesta();
    }
}
