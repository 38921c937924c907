package com.rennono.nasagant.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun HomeTab(modifier: Modifier, onOpenService: (Int) -> Unit) { Text("首页", modifier) }

@Composable
fun StoresTab(modifier: Modifier) { Text("镜像", modifier) }

@Composable
fun TabTitle(text: String, modifier: Modifier = Modifier) { Text(text, modifier) }
