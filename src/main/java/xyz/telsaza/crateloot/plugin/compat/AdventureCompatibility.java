/*
 * Adds a configurable text shadow to GUI title components when the running Adventure library has
 * shadow-color support, and returns titles unchanged when it does not. The constructor looks up
 * the needed classes and methods once through reflection and keeps them in a small record. Each
 * call then rebuilds the component's style through those methods, so this code compiles and loads
 * even where the shadow API is absent.
 */
package xyz.telsaza.crateloot.plugin.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;

import xyz.telsaza.crateloot.plugin.gui.GuiTitleShadow;

public final class AdventureCompatibility {
    /**
     * Null when the shadow API could not be resolved at construction; every later call then skips
     * styling.
     */
    private final ShadowBridge shadowBridge;

    public AdventureCompatibility() {
        this.shadowBridge = ShadowBridge.tryCreate();
    }

    /**
     * Returns the input component as is when it is null, no colour is configured, or the bridge is
     * unavailable, so callers can always use the result as the title.
     */
    public Component applyGuiTitleShadow(Component component, String configuredShadowColor) {
        if (component == null || configuredShadowColor == null || configuredShadowColor.isBlank() || shadowBridge == null) {
            return component;
        }
        return shadowBridge.apply(component, configuredShadowColor);
    }

    /**
     * Holds the reflected handles for reading a style, copying it into a builder, setting the
     * shadow, building it, and putting it back on a component.
     */
    private record ShadowBridge(
            Method componentStyleMethod,
            Method styleToBuilderMethod,
            Method styleBuilderShadowColorMethod,
            Method styleBuilderBuildMethod,
            Method componentStyleReplaceMethod,
            Method shadowColorMethod,
            Method noneMethod) {

        /**
         * Style and builder types are taken from method return types, so only the shadow classes
         * need to be named as strings. Any missing class or method yields null rather than an
         * error.
         */
        private static ShadowBridge tryCreate() {
            try {
                Class<?> shadowColorClass = Class.forName("net.kyori.adventure.text.format.ShadowColor");
                Class<?> argbLikeClass = Class.forName("net.kyori.adventure.util.ARGBLike");
                Method componentStyleMethod = Component.class.getMethod("style");
                Class<?> styleClass = componentStyleMethod.getReturnType();
                Method styleToBuilderMethod = styleClass.getMethod("toBuilder");
                Class<?> styleBuilderClass = styleToBuilderMethod.getReturnType();
                Method styleBuilderShadowColorMethod = styleBuilderClass.getMethod("shadowColor", argbLikeClass);
                Method styleBuilderBuildMethod = styleBuilderClass.getMethod("build");
                Method componentStyleReplaceMethod = Component.class.getMethod("style", styleClass);
                Method shadowColorMethod = shadowColorClass.getMethod("shadowColor", int.class);
                Method noneMethod = shadowColorClass.getMethod("none");
                return new ShadowBridge(componentStyleMethod, styleToBuilderMethod, styleBuilderShadowColorMethod, styleBuilderBuildMethod,
                        componentStyleReplaceMethod, shadowColorMethod, noneMethod);
            } catch (ClassNotFoundException | NoSuchMethodException exception) {
                return null;
            }
        }

        /**
         * Copies the component's current style into a builder, sets only the shadow, and puts the
         * rebuilt style back, so other formatting stays the same.
         */
        private Component apply(Component component, String configuredShadowColor) {
            try {
                Object style = componentStyleMethod.invoke(component);
                Object styleBuilder = styleToBuilderMethod.invoke(style);
                // A value that GuiTitleShadow treats as disabled gives an explicit "none" shadow
                // instead of an ARGB colour, which turns off any default shadow.
                Object shadowColor = GuiTitleShadow.isDisabled(configuredShadowColor)
                        ? noneMethod.invoke(null)
                        : shadowColorMethod.invoke(null, GuiTitleShadow.toArgb(configuredShadowColor));
                // The setter's return value is discarded, and build is called afterwards on the
                // same builder object.
                styleBuilderShadowColorMethod.invoke(styleBuilder, shadowColor);
                Object updatedStyle = styleBuilderBuildMethod.invoke(styleBuilder);
                return (Component) componentStyleReplaceMethod.invoke(component, updatedStyle);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                // Reflection failures are rethrown unchecked, so callers see a failed title rather
                // than a silently unshadowed one.
                throw new IllegalStateException("Failed to apply GUI title shadow compatibility layer.", exception);
            }
        }
    }
}
