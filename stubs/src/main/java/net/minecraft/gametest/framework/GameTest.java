// Stand-in for Minecraft's @GameTest (the form the project's tests use); the real annotation ships with the game.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method taking a {@link GameTestHelper} as a game test. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
    /** The structure template the test runs in (the stand-in gives an empty area). */
    String template() default "";

    String batch() default "defaultBatch";

    int timeoutTicks() default 100;

    long setupTicks() default 0L;

    boolean required() default true;
}
