package com.ixremex.app.videodownloader.ui.rate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RateViewModel : ViewModel() {
    internal val _rate = MutableLiveData<Float>()

    fun guideRate() {
        // animation
        viewModelScope.launch {
            // The bar fills 1 to 5 stars, 150 ms apart, and ends on 5.
            for (i in 1..5) {
                _rate.postValue(i.toFloat())

                delay(150)
            }
        }
    }
}
