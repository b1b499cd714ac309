/*
 * Repository for Documento rows, with a native query that lists every row of t_documento whose
 * generado column is 0.
 */
package ec.tws2.base.back.lhia.dao;

import ec.tws2.base.back.lhia.entity.Documento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoDAO extends JpaRepository<Documento, Long> {

    /**
     * Native SQL, so it names tables and columns rather than entity fields.
     */
    @Query(value = "SELECT * FROM t_documento p WHERE p.generado = 0", nativeQuery = true)
    List<Documento> listadoProductosNG();
}
