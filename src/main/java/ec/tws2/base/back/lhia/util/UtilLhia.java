/*
 * Stateless helpers that share only a logger and need no call order. Two of them log or search a
 * conversation list. One turns an embedding JSON reply into a comma-separated string, and another
 * compares two such strings by cosine similarity. The rest build an Ecuador-time Date, strip
 * accents from text and assemble a one-message image request.
 */
package ec.tws2.base.back.lhia.util;

import ec.tws2.base.back.lhia.data.ConversacionUsuario;

import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilLhia {

    private Logger log =
            Logger.getLogger(UtilLhia.class.getName());

    /**
     * Logs at INFO the role and content of every entry, with a separator line after each one and
     * around the whole list.
     */
    public void mostrarLista(List<ConversacionUsuario> lstConversation){
        log.info("------------------------------------------------------------------------");
        for(int i=0;i<lstConversation.size();i++){
            log.info("rol:" +lstConversation.get(i).getRole());
            log.info("mensaje:" +lstConversation.get(i).getContent());
            log.info("------------------------------------------------------------------------");
        }
        log.info("------------------------------------------------------------------------");
    }

    /**
     * Scans backward from the last entry and returns the content of the first "assistant" entry it
     * meets. If the scan finds none, it returns an empty string.
     */
    public String obtenerUltimaRespuesta(List<ConversacionUsuario> lstConversation){
       String resp="";
        for(int i=lstConversation.size()-1;i>0;i--){
            if(lstConversation.get(i).getRole().equals("assistant")){
                resp=lstConversation.get(i).getContent();
                break;
            }
           
        }
        return resp;
    }

    /**
     * For {"embedding":[0.5,1]} this returns "0.5,1.0", because each value is appended as a
     * double. It throws a JSONException if the key is absent or is not an array.
     */
    public String parseEmbedding(String response) {
        // Parsear el JSON y obtener el array "embedding"
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("embedding");
        
        // Crear el String con valores separados por comas
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < jsonArray.length(); i++) {
            stringBuilder.append(jsonArray.getDouble(i));
            // Agregar coma si no es el último elemento
            if (i != jsonArray.length() - 1) {
                stringBuilder.append(",");
            }
        }
        
        return stringBuilder.toString();
    }

    /**
     * For "1,0" and "1,1" the dot product is 1, norm1 is 1 and norm2 is 2, so the result is
     * 1/(1·√2) ≈ 0.707. The loop length comes from the first vector.
     */
    public double cosineSimilarity(String embedding1, String embedding2) {
        double[] arr1 = Stream.of(embedding1.split(",")).mapToDouble(Double::parseDouble).toArray();
        double[] arr2 = Stream.of(embedding2.split(",")).mapToDouble(Double::parseDouble).toArray();
    
        double dotProduct = 0.0;
        double norm1 = 0.0;
        double norm2 = 0.0;
    
        for (int i = 0; i < arr1.length; i++) {
            dotProduct += arr1[i] * arr2[i];
            norm1 += Math.pow(arr1[i], 2);
            norm2 += Math.pow(arr2[i], 2);
        }
    
        // Evitar la división por cero:
        if (norm1 == 0 || norm2 == 0) {
            return 0.0; // Si alguno de los vectores es completamente 0, la similitud es 0.
        }
    
        return dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2));
    }

    /**
     * Reads the current wall-clock time in Guayaquil and stamps it as UTC, so the Date's UTC
     * reading shows Ecuador local time.
     */
    public Date fechaEcuador(){
        ZoneId zonaEcuador = ZoneId.of("America/Guayaquil");
        LocalDateTime fechaHoraEcuador = LocalDateTime.now(zonaEcuador);
        return Date.from(fechaHoraEcuador.toInstant(ZoneOffset.UTC));
    }

    /**
     * For example "canción\nsí" becomes "cancion si": NFD splits ó into o plus a combining accent,
     * which the regex then drops. Only \n is replaced, so a \r stays.
     */
    public String quitarTildes(String texto) {
        // Normaliza el texto a la forma NFD (Normalization Form D)
        String textoNormalizado = Normalizer.normalize(texto, Normalizer.Form.NFD);
        
        // Elimina las marcas diacríticas combinantes
        String textoSinTildes = textoNormalizado.replaceAll("\\p{InCombiningDiacriticalMarks}", "");
        
        // Reemplaza los saltos de línea por espacios
        textoSinTildes = textoSinTildes.replaceAll("\n", " ");
        
        return textoSinTildes;
    }
    
    /**
     * Returns a one-element list holding a user-role Message whose content array pairs a text part
     * with an image_url part wrapping a fixed ImageUrl.
     */
    public List<Message> createMessageImagenJson(String prompt,String url_imagen) {
    List<Message> messages = new ArrayList<>();

    Content[] contenidos = new Content[]{
        new Content("text", "What's in this image?"),
        new Content("image_url", new ImageUrl("https://upload.wikimedia.org/wikipedia/commons/thumb/d/dd/Gfp-wisconsin-madison-the-nature-boardwalk.jpg/2560px-Gfp-wisconsin-madison-the-nature-boardwalk.jpg"))
    };

    Message mensaje = new Message("user", contenidos);
    messages.add(mensaje);

    return messages;
}
}
