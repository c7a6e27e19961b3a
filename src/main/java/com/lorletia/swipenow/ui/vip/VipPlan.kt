/*
 * Three VIP plan choices, declared in the order week, month, lifetime.
 */
package com.lorletia.swipenow.ui.vip

enum class VipPlan {
    WEEK,
    MONTH,
    LIFETIME,
}
