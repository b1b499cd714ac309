/*
 * Lombok @Data generates the accessors, equals, hashCode and toString for both string fields.
 */
package ec.tws2.base.back.lhia.data;

import lombok.Data;

@Data
public class RespuestaVector {
    private String contenido;
    private String documento;
}
