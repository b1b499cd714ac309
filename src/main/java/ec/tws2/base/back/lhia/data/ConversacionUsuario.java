/*
 * Lombok-built holder pairing a message role with its text content.
 */
package ec.tws2.base.back.lhia.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ConversacionUsuario {
    private String role;
    private String content;
}
