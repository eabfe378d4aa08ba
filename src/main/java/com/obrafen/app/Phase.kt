package com.obrafen.app

/** Where the boot sequence stands; the splash shows it until [Done]. */
enum class Phase { Idle, Wipe, SelfTest, LoadData, Server, Update, Done, Failed }
