/*
 * Turns on annotation-driven caching backed by in-memory concurrent maps, with the single named
 * cache promptsBase that the role-based section lookup fills.
 */
package ec.tws2.base.back.lhia.config;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig{

    @Bean
    public CacheManager getCache(){
        // Entries never expire and live in the JVM heap until the application restarts.
        return new ConcurrentMapCacheManager("promptsBase");
    }
}
