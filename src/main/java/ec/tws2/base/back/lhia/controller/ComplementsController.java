/*
 * Serves image files from two fixed directories on the server's disk over HTTP GET. Each handler
 * resolves the requested name against its directory and normalizes it. It answers 404 unless the
 * result still lies inside that directory and is an existing, readable file. The content type
 * comes from the name's last extension: jpg, jpeg, png and gif map to image types, and anything
 * else is sent as a generic binary stream. The two handlers differ only in the directory they
 * read.
 */
package ec.tws2.base.back.lhia.controller;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("complements")
public class ComplementsController {

    /**
     * Root folder for getImage; the academico handler reads a subfolder of it.
     */
    private static final String BASE_DIR = "/opt/spring_back/lhia/danec/imagenes";

    @GetMapping("/{nombreImagen}")
    public ResponseEntity<Resource> getImage(@PathVariable String nombreImagen) throws IOException {
        // normalize() collapses "." and ".." segments before the containment check, so "../x.png"
        // becomes /opt/spring_back/lhia/danec/x.png.
        Path imagePath = Paths.get(BASE_DIR).resolve(nombreImagen).normalize();
        Resource resource = new UrlResource(imagePath.toUri());

        // Path.startsWith compares whole name elements, so the example above fails here and gets
        // 404; exists and isReadable stop missing files from being returned as a body.
        if (imagePath.startsWith(BASE_DIR) && resource.exists() && resource.isReadable()) {
            HttpHeaders headers = new HttpHeaders();

            // Extract the file extension
            String[] filenameParts = nombreImagen.split("\\.");
            // split drops trailing empty pieces, so "foto." yields one part and takes the
            // octet-stream branch, as does a name with no dot such as "archivo".
            if (filenameParts.length > 1) {
                // Only the last piece counts and case is ignored, so "scan.v2.PNG" gives "png".
                String fileExtension = filenameParts[filenameParts.length - 1].toLowerCase();

                // Map common image extensions to MediaType
                Map<String, MediaType> extensionToMediaType = new HashMap<>();
                extensionToMediaType.put("jpg", MediaType.IMAGE_JPEG);
                extensionToMediaType.put("jpeg", MediaType.IMAGE_JPEG);
                extensionToMediaType.put("png", MediaType.IMAGE_PNG);
                extensionToMediaType.put("gif", MediaType.IMAGE_GIF);

                // Set content type based on the extension
                MediaType mediaType = extensionToMediaType.getOrDefault(fileExtension, MediaType.APPLICATION_OCTET_STREAM);
                headers.setContentType(mediaType);
            } else {
                // Default content type
                headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            }

            return ResponseEntity.ok()
                    .headers(headers)
                    .body(resource);
        } else {
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * The placeholder matches a single path segment, so /complements/academico/x.png reaches this
     * handler rather than getImage.
     */
    @GetMapping("academico/{nombreImagen}")
    public ResponseEntity<Resource> getImageAcademico(@PathVariable String nombreImagen) throws IOException {
        // The same string is used both to resolve the file and in the startsWith check below, so
        // the two always agree.
        String BASE_DIR_ACADEMICO = "/opt/spring_back/lhia/danec/imagenes/academico";
        Path imagePath = Paths.get(BASE_DIR_ACADEMICO).resolve(nombreImagen).normalize();
        Resource resource = new UrlResource(imagePath.toUri());

        // Same containment, existence and readability checks as getImage, applied to the academico
        // folder.
        if (imagePath.startsWith(BASE_DIR_ACADEMICO) && resource.exists() && resource.isReadable()) {
            HttpHeaders headers = new HttpHeaders();

            // Determine the content type based on the file extension
            String[] filenameParts = nombreImagen.split("\\.");
            if (filenameParts.length > 1) {
                String fileExtension = filenameParts[filenameParts.length - 1].toLowerCase();

                // Map common image extensions to MediaType
                Map<String, MediaType> extensionToMediaType = new HashMap<>();
                extensionToMediaType.put("jpg", MediaType.IMAGE_JPEG);
                extensionToMediaType.put("jpeg", MediaType.IMAGE_JPEG);
                extensionToMediaType.put("png", MediaType.IMAGE_PNG);
                extensionToMediaType.put("gif", MediaType.IMAGE_GIF);

                // Set content type based on the extension
                MediaType mediaType = extensionToMediaType.getOrDefault(fileExtension, MediaType.APPLICATION_OCTET_STREAM);
                headers.setContentType(mediaType);
            } else {
                // Default content type
                headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            }

            return ResponseEntity.ok()
                    .headers(headers)
                    .body(resource);
        } else {
            return ResponseEntity.notFound().build();
        }
    }
}
