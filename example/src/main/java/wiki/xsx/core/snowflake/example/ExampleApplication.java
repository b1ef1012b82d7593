/*
 * Boots the example as a Spring Boot application, with auto-configuration and component scanning
 * rooted at this package, and passes the command-line arguments through.
 */
package wiki.xsx.core.snowflake.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：引入雪花 starter 与一个注册中心客户端
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
