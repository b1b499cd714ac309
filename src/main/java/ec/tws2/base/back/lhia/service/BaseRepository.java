package ec.tws2.base.back.lhia.service;

import java.util.Date;

import org.springframework.http.ResponseEntity;

public interface BaseRepository {
    public String findProductsByQuestion(String contenido,String rol,String correo,String intent);
    public void generateEmbeddingsForProducts();
    public void generateNumTokens();
    public int obtenerTokens(Date fechaInicio, Date fechaFin);
    public String preguntaMilvus(String contenido,String rol,String correo,String intent);
    public String preguntaMilvusVCisne(String contenido,String rol,String correo,String intent);
    public String preguntaMilvusAcademico(String contenido,String rol,String correo,String intent);
    public String preguntaMilvusVentasDanec(String contenido,String rol,String correo,String intent);
    public ResponseEntity<?> respuestaImagen();
}
