package com.melraro.android.lnas.babyonline.fragment

import d.i.c.a
import e.c.b.e_2
import e.c.c.a.a_2

internal class AvailabilityLogListener(private val socket: e_2) : a_2 {
    override fun a(vararg os: Any?) {
        a.c("OpenClassCameraTAG", "availability :" + socket.E())
    }
}
