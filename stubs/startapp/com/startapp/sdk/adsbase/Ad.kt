// Stand-in for the StartApp ad SDK (ad service stand-in): a loaded ad.
package com.startapp.sdk.adsbase

open class Ad
