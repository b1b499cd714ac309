/*
 * Pairs a role with an array of Content parts; the package-private constructor stores the array
 * reference as given.
 */
package ec.tws2.base.back.lhia.util;

public class Message{

    String role;
    Content[] content;

    public String getRole() {
        return role;
    }

    public Content[] getContent() {
        return content;
    }

    Message(String role, Content[] content){
        this.role = role;
        this.content = content;
    }
}
