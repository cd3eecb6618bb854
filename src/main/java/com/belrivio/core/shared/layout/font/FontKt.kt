package com.belrivio.core.shared.layout.font
