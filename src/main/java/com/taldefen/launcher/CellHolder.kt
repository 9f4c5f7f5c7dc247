/*
 * Groups one grid cell's container, icon, label and accel text with its normal and accelerated
 * backgrounds.
 */
package com.taldefen.launcher

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class CellHolder(
    val cell: LinearLayout,
    val icon: ImageView,
    val label: TextView,
    val accel: TextView,
    val bgNormal: Drawable,
    val bgAccel: Drawable
)
