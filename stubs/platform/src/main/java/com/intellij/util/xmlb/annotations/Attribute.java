// Stand-in for the IDE platform's xmlb @Attribute: names the XML attribute a bean field is read from
// (the host fills extension beans from plugin.xml this way).
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Attribute {
  String value() default "";
}
