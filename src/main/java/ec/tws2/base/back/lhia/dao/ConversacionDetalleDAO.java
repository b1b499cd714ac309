/*
 * Repository over conversation detail rows that totals tokens over a date range and fetches the
 * latest entries of one conversation.
 */
package ec.tws2.base.back.lhia.dao;

import ec.tws2.base.back.lhia.entity.ConversacionDetalle;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConversacionDetalleDAO extends JpaRepository<ConversacionDetalle, Long> {

    /**
     * Both date bounds are inclusive, and a sum over no matching rows yields null.
     */
    @Query("select sum(cd.tokens) from ConversacionDetalle cd where cd.fecha >= :fecha1 and cd.fecha <= :fecha2")
    String obtenerTokens(@Param("fecha1") Date fecha1, @Param("fecha2") Date fecha2);

    /**
     * Matches through the parent conversation's identificador and returns at most eight rows,
     * newest detail id first, so callers get them in reverse order.
     */
    @Query("select cd from ConversacionDetalle cd where cd.id_conversacion.identificador = :identificador order by cd.id_conversacion_detalle DESC limit 8")
    List<ConversacionDetalle> obtenerConversacion(@Param("identificador") String identificador);

}
