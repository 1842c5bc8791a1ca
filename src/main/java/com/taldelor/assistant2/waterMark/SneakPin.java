package com.taldelor.assistant2.waterMark;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注返回水印文字（pin）的方法
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface SneakPin {
}
