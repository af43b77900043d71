/*
 * Stand-in for xUtils 2's view injection (com.lidroid.xutils), which is not served: sets each
 * field marked with @ViewInject(id) to the view that findViewById finds under that id.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(Object target, View root) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                ViewInject annotation = field.getAnnotation(ViewInject.class);
                if (annotation != null) {
                    field.setAccessible(true);
                    try {
                        // Only @ViewInject fields are set here; xUtils 2 also wires event
                        // annotations such as @OnClick.
                        field.set(target, root.findViewById(annotation.value()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
