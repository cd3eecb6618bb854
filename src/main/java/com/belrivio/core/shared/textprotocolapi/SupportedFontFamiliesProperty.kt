package com.belrivio.core.shared.textprotocolapi
