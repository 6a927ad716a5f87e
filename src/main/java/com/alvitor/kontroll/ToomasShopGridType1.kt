package com.alvitor.kontroll
