package com.alvitor.kontroll

import android.app.admin.DeviceAdminReceiver

/** Device admin with the force-lock policy (res/xml/device_admin.xml), for "lock the screen now". */
class AdminReceiver : DeviceAdminReceiver()
