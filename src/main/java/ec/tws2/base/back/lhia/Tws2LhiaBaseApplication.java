/*
 * Starts the Spring Boot application with this class as its configuration. It also registers one
 * RestTemplate bean that other beans can inject for outbound HTTP calls.
 */
package ec.tws2.base.back.lhia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class Tws2LhiaBaseApplication {
    public static void main(String[] args) {
        SpringApplication.run(Tws2LhiaBaseApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
