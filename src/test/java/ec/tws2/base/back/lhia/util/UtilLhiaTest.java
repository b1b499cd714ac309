/*
 * Unit tests for UtilLhia, built with new and no Spring context. They cover the image chat
 * message, picking the last assistant reply, logging a conversation, and cosine similarity between
 * comma-separated embeddings.
 */
package ec.tws2.base.back.lhia.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ec.tws2.base.back.lhia.data.ConversacionUsuario;

import org.junit.jupiter.api.Test;

class UtilLhiaTest {

    UtilLhia util = new UtilLhia();

    @Test
    void mensajeDeImagenConLaFormaDelChat() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Serialising and parsing back checks the JSON shape that will be sent, not the Java
        // types.
        JsonNode mensajes = mapper.readTree(mapper.writeValueAsString(util.createMessageImagenJson("¿Qué hay?", "https://ejemplo/foto.jpg")));
        assertThat(mensajes).hasSize(1);
        assertThat(mensajes.get(0).get("role").asText()).isEqualTo("user");
        JsonNode contenido = mensajes.get(0).get("content");
        // The text part is always "What's in this image?", whatever question is passed, and its
        // keys serialise in the order type, text.
        assertThat(contenido.get(0).toString()).isEqualTo("{\"type\":\"text\",\"text\":\"What's in this image?\"}");
        assertThat(contenido.get(1).get("type").asText()).isEqualTo("image_url");
        assertThat(contenido.get(1).get("image_url").get("url").asText()).startsWith("https://").endsWith(".jpg");
        // The image part must carry only type and image_url, with no text field.
        assertThat(contenido.get(1).has("text")).isFalse();
    }

    @Test
    void ultimaRespuestaDelAsistente() {
        List<ConversacionUsuario> conversacion = List.of(new ConversacionUsuario("system", "indicaciones"),
                new ConversacionUsuario("assistant", "primera"), new ConversacionUsuario("user", "pregunta"),
                new ConversacionUsuario("assistant", "segunda"), new ConversacionUsuario("user", "otra pregunta"));
        // The last assistant message wins even when a user message follows it; with no assistant
        // message the result is an empty string.
        assertThat(util.obtenerUltimaRespuesta(conversacion)).isEqualTo("segunda");
        assertThat(util.obtenerUltimaRespuesta(conversacion.subList(0, 1))).isEmpty();
    }

    @Test
    void mostrarListaRegistraCadaMensaje() {
        List<String> registros = new ArrayList<>();
        // Captures the messages UtilLhia logs through java.util.logging under its class name.
        Handler handler = new Handler() {
            public void publish(LogRecord registro) {
                registros.add(registro.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger(UtilLhia.class.getName());
        log.addHandler(handler);
        try {
            util.mostrarLista(List.of(new ConversacionUsuario("user", "hola"), new ConversacionUsuario("assistant", "buenos dias")));
        } finally {
            // Removing the handler in finally keeps it from collecting log records from other
            // tests.
            log.removeHandler(handler);
        }
        // containsSubsequence allows other records in between, but rol must come before mensaje
        // for each item, and the items must stay in list order.
        assertThat(registros).containsSubsequence("rol:user", "mensaje:hola", "rol:assistant", "mensaje:buenos dias");
    }

    @Test
    void similitudCosenoDeLosEmbeddings() {
        // Parallel vectors give 1 and orthogonal ones give 0. A zero vector also gives 0 instead
        // of the NaN that a division by a zero norm would produce.
        assertThat(util.cosineSimilarity("1,2,0", "2,4,0")).isCloseTo(1.0, within(1e-9));
        assertThat(util.cosineSimilarity("1,0", "0,3")).isZero();
        assertThat(util.cosineSimilarity("0,0", "1,1")).isZero();
    }
}
