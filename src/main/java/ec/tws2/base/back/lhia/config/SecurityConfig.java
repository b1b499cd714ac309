/*
 * Builds the web security chain: every request except /base/anonimo must carry HTTP Basic
 * credentials, CSRF protection is off, and method-level security annotations are switched on.
 */
package ec.tws2.base.back.lhia.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;

// Inicio de sesion HTTP Basic con el usuario de spring.security.user.*, en lugar del servicio de inicio de sesion real
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // CSRF is disabled so JSON POSTs without a CSRF token are not rejected. The permitAll rule
        // for /base/anonimo has to come before anyRequest(), because Spring checks the rules in
        // order.
        return http.csrf(AbstractHttpConfigurer::disable)
                .authorizeHttpRequests(solicitudes -> solicitudes.requestMatchers("/base/anonimo").permitAll().anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .build();
    }
}
