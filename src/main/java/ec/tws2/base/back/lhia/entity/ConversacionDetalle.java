/*
 * JPA entity for table t_conversacion_detalle; each row is one message with role, text, score,
 * token count, date and question, linked to its parent Conversacion.
 */
package ec.tws2.base.back.lhia.entity;

import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Entity
@Table(name = "t_conversacion_detalle")
public class ConversacionDetalle {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_conversacion_detalle;
    String rol;
    String mensaje;
    Double score;
    Integer tokens;
    Date fecha;
    String pregunta;

    /**
     * Many detail rows may point at one Conversacion through the id_conversacion foreign key
     * column.
     */
    @ManyToOne
    @JoinColumn(name = "id_conversacion")
    private Conversacion id_conversacion;
}
