package com.dalralor.andbna.ui.design

/** 状态色调：色值见 [StatusColors] */
enum class StatusTone { Ok, Warn, Error, Idle }
