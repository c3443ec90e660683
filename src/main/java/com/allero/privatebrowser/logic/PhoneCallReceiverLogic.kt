package com.allero.privatebrowser.logic

import android.content.Context
import android.content.Intent

interface PhoneCallReceiverLogic {
    fun onReceive(context: Context?, intent: Intent?)
}
