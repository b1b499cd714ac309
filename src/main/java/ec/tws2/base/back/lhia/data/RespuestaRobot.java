/*
 * Response body that holds one answer text, with Lombok-generated accessors.
 */
package ec.tws2.base.back.lhia.data;

import lombok.Data;

@Data
public class RespuestaRobot {
    private String respuesta;
}
