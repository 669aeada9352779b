// Stand-in for Firebase Messaging's RemoteMessage: a received push and its data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
