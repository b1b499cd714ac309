/*
 * Declares a service contract with no state: several question methods that each take the same four
 * strings and return a String, two void batch operations, an int count over a date range, and one
 * HTTP response.
 */
package ec.tws2.base.back.lhia.service;

import java.util.Date;

import org.springframework.http.ResponseEntity;

public interface BaseRepository {
    public String findProductsByQuestion(String question,String descripcion,String identificador,String usuario);
    public void generateEmbeddingsForProducts();
    public void generateNumTokens();
    /**
     * Takes two Dates as the range ends; the signature does not fix whether they are inclusive.
     */
    public int obtenerTokens(Date fechaInicio, Date fechaFin);
    public String preguntaMilvus(String question,String descripcion,String identificador,String usuario);
    public String preguntaMilvusVCisne(String question,String descripcion,String identificador,String usuario);
    public String preguntaMilvusAcademico(String question,String descripcion,String identificador,String usuario);
    public String preguntaMilvusVentasDanec(String question,String descripcion,String identificador,String usuario);
    /**
     * The wildcard lets implementations return any body type.
     */
    public ResponseEntity<?> respuestaImagen();
}
