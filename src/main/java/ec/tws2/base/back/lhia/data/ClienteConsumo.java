/*
 * Request body for a client question: the question text plus a description, an identifier and a
 * user, with Lombok-generated accessors.
 */
package ec.tws2.base.back.lhia.data;

import lombok.Data;

@Data
public class ClienteConsumo {
    private String question;
    private String descripcion;
    private String identificador;
    private String usuario;
}
