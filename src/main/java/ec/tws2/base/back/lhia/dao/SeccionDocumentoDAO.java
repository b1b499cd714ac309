/*
 * Repository for document sections that lists sections whose generado flag is 0 and, for a role
 * description, the generated sections of documents linked to that role.
 */
package ec.tws2.base.back.lhia.dao;

import ec.tws2.base.back.lhia.entity.SeccionDocumento;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SeccionDocumentoDAO extends JpaRepository<SeccionDocumento, Long> {

    @Query(value = "SELECT * FROM t_seccion_documento p WHERE p.generado = 0", nativeQuery = true)
    List<SeccionDocumento> listadoProductosNG();

    /**
     * The result is cached in promptsBase under the description argument, so a repeat call with
     * the same description skips the database and will not see later section or role changes.
     */
    @Cacheable(value = "promptsBase")
    @Query(value = "select tsd.* from t_seccion_documento tsd, t_documento td, t_documento_roles tdr, t_roles tr  " +
            "where tsd.generado = 1 and tsd.id_documento = td.id_documento " +
            "and td.id_documento=tdr.id_documento " +
            "and tdr.id_roles = tr.id_roles " +
            "and tr.descripcion =:descripcion", nativeQuery = true)
    List<SeccionDocumento> findAllRoles(@Param("descripcion") String descripcion);
}
