package com.rennono.nasagant.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun MineTab(
    modifier: Modifier,
    onOpenSettings: () -> Unit,
    onOpenService: (Int) -> Unit,
    onOpenScanResult: (String) -> Unit,
    onOpenAccountBind: () -> Unit,
    onOpenReward: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenSalon: (String?) -> Unit,
) { Text("我的", modifier) }
