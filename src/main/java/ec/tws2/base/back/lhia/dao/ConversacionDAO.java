/*
 * Spring Data repository for Conversacion rows keyed by Long, with derived queries that check for
 * or load a conversation by its identificador string.
 */
package ec.tws2.base.back.lhia.dao;

import ec.tws2.base.back.lhia.entity.Conversacion;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConversacionDAO extends JpaRepository<Conversacion, Long>{

    boolean existsByIdentificador(String identificador);

    /**
     * Returns an empty Optional rather than null when no row matches.
     */
    Optional<Conversacion> findByIdentificador(String identificador);
}
