// Stand-in for Firebase's push message (push service stand-in): a data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
