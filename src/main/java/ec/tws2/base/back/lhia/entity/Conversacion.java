/*
 * JPA entity for table t_conversacion storing a conversation's identifier, user and date, with
 * Lombok accessors.
 */
package ec.tws2.base.back.lhia.entity;

import java.util.Date;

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
@Table(name = "t_conversacion")
public class Conversacion {
    /**
     * Key is null until insert, when the identity column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_conversacion;
    String identificador;
    String usuario;
    Date fecha;
}
