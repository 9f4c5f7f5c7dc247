/*
 * Holds the screen palette and builds the styled drawables and views the activities use.
 * background is a three-stop vertical navy gradient, and card is a rounded, stroked rectangle that
 * pillButton reuses. eyebrow and centered wrap TextView with fixed styling. Every size passed to
 * these factories goes through dp, so they scale with screen density.
 */
package com.taldefen.launcher

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView

object Ui {
    val NAVY = Color.rgb(5, 11, 36)
    /**
     * Alpha 205 and 215 leave card fills partly see-through over the gradient background.
     */
    val NAVY_CARD = Color.argb(205, 13, 26, 61)
    val NAVY_SOFT = Color.argb(215, 16, 30, 66)
    val GOLD = Color.rgb(212, 175, 55)
    val GOLD_SOFT = Color.rgb(240, 217, 140)
    val TEXT = Color.rgb(245, 247, 255)
    val MUTED = Color.rgb(169, 182, 214)
    val STROKE = Color.rgb(38, 56, 105)
    val GREEN = Color.rgb(96, 230, 150)
    val RED = Color.rgb(255, 45, 45)
    val RED_HOT = Color.rgb(255, 110, 40)

    /**
     * The result is truncated, not rounded, e.g. 18dp at density 2.625 is 47.25, giving 47px.
     */
    fun dp(c: Context, v: Int): Int =
        (v * c.resources.displayMetrics.density).toInt()

    fun background(): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.rgb(7, 16, 48), NAVY, Color.rgb(3, 7, 24))
        )
    }

    fun card(
        c: Context,
        fill: Int = NAVY_CARD,
        stroke: Int = STROKE,
        radiusDp: Int = 18,
        strokeDp: Int = 1
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(c, radiusDp).toFloat()
            setColor(fill)
            setStroke(dp(c, strokeDp), stroke)
        }
    }

    fun pillButton(
        c: Context,
        label: String,
        primary: Boolean = false,
        act: () -> Unit
    ): Button {
        return Button(c).apply {
            text = label
            textSize = 13f
            isAllCaps = false
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(if (primary) NAVY else GOLD_SOFT)
            // radiusDp 999 is far larger than any button here, and GradientDrawable limits the
            // radius to half the shorter side, so the ends become full semicircles.
            background = card(
                c,
                fill = if (primary) GOLD else NAVY_SOFT,
                stroke = if (primary) GOLD else Color.rgb(120, 98, 38),
                radiusDp = 999
            )
            // Clearing the TextView minimum height from the button style leaves the 44dp View
            // minimum as the only height floor.
            minHeight = 0
            minimumHeight = dp(c, 44)
            setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8))
            // Removing the state list animator stops the default style from raising or animating
            // the button when pressed, so only the card drawable shows.
            stateListAnimator = null
            setOnClickListener { act() }
        }
    }

    fun eyebrow(c: Context, s: String): TextView {
        return TextView(c).apply {
            text = s
            textSize = 10f
            letterSpacing = 0.32f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(MUTED)
        }
    }

    fun centered(c: Context, s: String, size: Float, color: Int): TextView {
        return TextView(c).apply {
            text = s
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(color)
        }
    }
}
