package com.lornenor.app

import android.app.Activity

/**
 * The app's entry activity, which every widget tap opens. The app's own screens are not part of
 * this code, so it opens with nothing of its own to show.
 */
class MainActivity : Activity()
