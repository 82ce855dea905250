/*
 * Draws the bottom bar with four tabs for the main screens. Each tab pairs a Screen route with a
 * label and an icon. The composable reads the current back stack entry as state, so the
 * highlighted tab recomposes whenever navigation changes. Clicking a tab that is not already
 * current navigates to its route while saving and restoring the back stack state of each tab.
 */
package com.galriren.momoassistant.core.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.galriren.momoassistant.core.theme.tgaBackground
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaSurface
import com.galriren.momoassistant.presentation.navigation.Screen

/**
 * Plain holder; the order of bottomTabs fixes the left-to-right order of the tabs.
 */
private class BottomTab(val screen: Screen, val label: String, val icon: ImageVector)

private val bottomTabs = listOf(
    BottomTab(Screen.Dashboard, "Accueil", Icons.Filled.Home),
    BottomTab(Screen.History, "Historique", Icons.Filled.History),
    BottomTab(Screen.Contacts, "Contacts", Icons.Filled.Contacts),
    BottomTab(Screen.Settings, "Paramètres", Icons.Filled.Settings),
)

/** Onglets principaux ; l'onglet actif suit l'entrée courante de la pile. */
@Composable
fun TgaBottomNavBar(navController: NavHostController) {
    val backStackEntry by navController.currentBackStackEntryAsState()
    /**
     * Null before the graph has an entry; in that case no tab is shown as selected.
     */
    val currentRoute = backStackEntry?.destination?.route
    NavigationBar(containerColor = tgaSurface) {
        bottomTabs.forEach { tab ->
            NavigationBarItem(
                selected = currentRoute == tab.screen.route,
                onClick = {
                    if (currentRoute != tab.screen.route) {
                        // Clicking the tab that is already current does nothing, so it never
                        // pushes a duplicate destination.
                        navController.navigate(tab.screen.route) {
                            // Splash et DeviceLogin ont été retirés : le Dashboard sert de base.
                            popUpTo(Screen.Dashboard.route) { saveState = true }
                            // Avoids stacking a second copy of the destination when it is already
                            // on top.
                            launchSingleTop = true
                            // Brings back the state that popUpTo with saveState stored when this
                            // tab was last left.
                            restoreState = true
                        }
                    }
                },
                icon = { Icon(tab.icon, contentDescription = tab.label) },
                label = { Text(tab.label, softWrap = false, overflow = TextOverflow.Visible) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = tgaBackground,
                    indicatorColor = tgaLime,
                    selectedTextColor = tgaLime,
                    unselectedIconColor = tgaGray,
                    unselectedTextColor = tgaGray,
                ),
            )
        }
    }
}
