/*
 * Message content part for Jackson serialization; the two constructors set either text or
 * image_url, and NON_NULL omits the unset one from JSON.
 */
package ec.tws2.base.back.lhia.util;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Content{

    String type;
    String text;
    ImageUrl image_url;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public ImageUrl getImage_url() {
        return image_url;
    }

    /**
     * Package-private, so parts are built only inside this package.
     */
    Content(String type, String text){
        this.type = type;
        this.text = text;
    }

    Content(String type, ImageUrl image_url){
        this.type = type;
        this.image_url = image_url;
    }
}
