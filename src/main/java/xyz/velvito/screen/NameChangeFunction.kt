/*
 * Wraps the view model as a (String) -> Unit callback that hands each new name to onNameChange.
 */
package xyz.velvito.screen

import xyz.velvito.viewmodel.CompleteProfileViewModel

internal class NameChangeFunction(val viewModel: CompleteProfileViewModel) : (String) -> Unit {
    override fun invoke(newName: String) {
        viewModel.onNameChange(newName)
    }
}
