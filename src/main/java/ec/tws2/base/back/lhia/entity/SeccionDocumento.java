/*
 * JPA entity for rows of t_seccion_documento, each holding one text section of a Documento
 * together with its embedding, a generado number and a score.
 */
package ec.tws2.base.back.lhia.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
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
@Table(name = "t_seccion_documento")
public class SeccionDocumento {
    /**
     * IDENTITY lets the database assign the key on insert, so it stays null until the entity is
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_seccion_documento;
    /**
     * These package-private fields still get Lombok accessors from the class-level annotations.
     * The embedding is stored as text, and UtilLhia's similarity method expects comma-separated
     * numbers.
     */
    String embedding;
    Long generado;
    String texto;

    /**
     * LAZY means the parent Documento is loaded only when it is first accessed, which needs an
     * open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "id_documento")
    private Documento documento;

    private double score;
    
}
