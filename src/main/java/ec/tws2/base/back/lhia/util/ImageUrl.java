/*
 * Package-private holder for one url string, built only from within this package.
 */
package ec.tws2.base.back.lhia.util;

class ImageUrl{
  

     String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    ImageUrl(String url){
        this.url = url;
    }
}
