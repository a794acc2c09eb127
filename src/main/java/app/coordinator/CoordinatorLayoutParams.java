/*
 * Holds per-child layout data for a CoordinatorLayout: base margins plus gravity, keyline, anchor
 * and inset-edge settings and an optional Behavior. The XML constructor reads these from styled
 * attributes, turns a behavior name into a full class name, gets its constructor through a
 * per-thread cache and builds it with the same context and attributes. The copy constructors only
 * call the superclass, so every field declared here keeps its default.
 */
package app.coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import resources.Styleable;

/**
 * Layout metadata attached to each child processed by {@link CoordinatorLayout}.
 */
public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
    public Behavior behavior;
    public boolean didBlockInteraction;
    public boolean didAcceptNestedScroll;
    public boolean didChangeVisibility;
    public final Rect insetRect = new Rect();
    public View anchorView;
    public View dependentView;
    public int gravity = 0;
    public int keyline = 0;
    public int anchorGravity = -1;
    public int anchorId = -1;
    public int insetEdge = 0;
    public int dodgeInsetEdges = 0;
    public int insetLeft;
    public int insetTop;
    public boolean hasBehavior = false;

    /**
     * Maps a layer index to a flag: 0 reads didAcceptNestedScroll, 1 reads didChangeVisibility,
     * and any other value yields false.
     */
    public boolean isDidFlagSet(int layer) {
        switch (layer) {
            case 0:
                return this.didAcceptNestedScroll;
            case 1:
                return this.didChangeVisibility;
            default:
                return false;
        }
    }

    public CoordinatorLayoutParams() {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so params built in code wrap their content in
        // both directions.
        super(-2, -2);
    }

    public CoordinatorLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.COORDINATOR_LAYOUT_PARAMS);
        this.gravity = a.getInteger(0, 0);
        this.anchorId = a.getResourceId(1, -1);
        this.keyline = a.getInteger(2, 0);
        this.anchorGravity = a.getInteger(6, -1);
        this.insetEdge = a.getInt(5, 0);
        this.dodgeInsetEdges = a.getInt(4, 0);
        // hasBehavior records only that the attribute is present; an empty value still leaves
        // behavior null.
        this.hasBehavior = a.hasValue(3);
        if (this.hasBehavior) {
            String behaviorName = a.getString(3);
            Behavior parsed;
            if (TextUtils.isEmpty(behaviorName)) {
                parsed = null;
            } else {
                // Resolve relative and bare class names before loading the behavior class.
                if (behaviorName.startsWith(".")) {
                    // A leading dot is resolved against the package name, so ".SlideBehavior" in
                    // package "app.demo" becomes "app.demo.SlideBehavior".
                    behaviorName = context.getPackageName() + behaviorName;
                } else if (behaviorName.indexOf('.') < 0) {
                    String widgetPackage = CoordinatorLayout.B;
                    // A bare name gets the widgetPackage value plus a dot in front only when that
                    // value is non-empty; otherwise it is used unchanged.
                    if (!TextUtils.isEmpty(widgetPackage)) {
                        behaviorName = widgetPackage + "." + behaviorName;
                    }
                }
                try {
                    ThreadLocal constructorCache = CoordinatorLayout.D;
                    Map constructors = (Map) constructorCache.get();
                    if (constructors == null) {
                        constructors = new HashMap<>();
                        constructorCache.set(constructors);
                    }
                    Constructor constructor = (Constructor) constructors.get(behaviorName);
                    if (constructor == null) {
                        // On a cache miss the class is loaded with initialize set to false, and
                        // the constructor found is stored under the resolved name for later
                        // lookups on this thread.
                        constructor = Class.forName(behaviorName, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.C);
                        constructor.setAccessible(true);
                        constructors.put(behaviorName, constructor);
                    }
                    parsed = (Behavior) constructor.newInstance(context, attrs);
                } catch (Exception e) {
                    // Any failure, from a missing class or constructor to an exception thrown by
                    // the constructor, becomes a RuntimeException with the cause attached.
                    throw new RuntimeException(
                            androidx.activity.h_2.y("Could not inflate Behavior subclass ", behaviorName), e);
                }
            }
            this.behavior = parsed;
        }
        a.recycle();
        if (this.behavior != null) {
            this.behavior.onAttachedToLayoutParams(this);
        }
    }

    public CoordinatorLayoutParams(ViewGroup.LayoutParams p) {
        super(p);
    }

    public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams p) {
        super(p);
    }

    public CoordinatorLayoutParams(CoordinatorLayoutParams p) {
        super((ViewGroup.MarginLayoutParams) p);
    }
}
