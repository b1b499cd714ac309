/*
 * JPA entity for table t_documento holding a document name and a Long generado value, with an
 * identity-generated key and Lombok accessors.
 */
package ec.tws2.base.back.lhia.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Entity
@Table(name = "t_documento")
public class Documento {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_documento;
    String nombre;
    Long generado;
}
