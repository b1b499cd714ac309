package ec.tws2.base.back.lhia;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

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
}
