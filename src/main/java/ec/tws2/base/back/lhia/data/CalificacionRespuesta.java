/*
 * A plain mutable bean with six properties: three text fields for a question and two answers, a
 * pass flag, a role and a mail string, each exposed through an unchecked getter and setter.
 */
package ec.tws2.base.back.lhia.data;

public class CalificacionRespuesta {
    
    private String preguntaRealizada;
    private String respuestaEsperada;
    private String respuestaLhia;
    /**
     * Because this is a primitive, a new instance reads as false rather than null, and its getter
     * uses the isX form.
     */
    private boolean satisfactorio;
    private String rol;
    private String correo;

    public String getPreguntaRealizada() {
        return preguntaRealizada;
    }

    public void setPreguntaRealizada(String preguntaRealizada) {
        this.preguntaRealizada = preguntaRealizada;
    }

    public String getRespuestaEsperada() {
        return respuestaEsperada;
    }

    public void setRespuestaEsperada(String respuestaEsperada) {
        this.respuestaEsperada = respuestaEsperada;
    }

    public String getRespuestaLhia() {
        return respuestaLhia;
    }

    public void setRespuestaLhia(String respuestaLhia) {
        this.respuestaLhia = respuestaLhia;
    }

    public boolean isSatisfactorio() {
        return satisfactorio;
    }

    public void setSatisfactorio(boolean satisfactorio) {
        this.satisfactorio = satisfactorio;
    }

    public String getRol() {
        return rol;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }
}
