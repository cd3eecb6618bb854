package com.belrivio.core.shared.promise
