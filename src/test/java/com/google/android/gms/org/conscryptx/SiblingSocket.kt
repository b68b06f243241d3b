package com.google.android.gms.org.conscryptx

/** A socket of a package whose name only starts like Conscrypt's. */
class SiblingSocket : com.google.android.gms.org.conscrypt.GmsSocket()
