// Stand-in for Mixin's @Mixin: marks the class a mixin is woven into (the stand-in classes implement it themselves).
package org.spongepowered.asm.mixin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    Class<?>[] value();
}
