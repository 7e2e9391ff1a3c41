package io.brarotix.packages.plugin.mrz.view
