/*
 * One form serves both guardian sign-in and registration, switched by a local flag, and the name
 * field appears only in registration mode. Form values live in rememberSaveable, so they survive
 * rotation. The only shared state is AuthViewModel's state flow: its loading flag disables both
 * submit buttons, and its error feeds the banner. Password sign-in and Google sign-in both go
 * through the view model, and the screen itself keeps no token.
 */
package care.ily.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import care.ily.app.ui.AuthViewModel
import care.ily.app.ui.guardian.ErrorBanner
import care.ily.app.ui.rememberContainer

/**
 * Guardian sign-in and registration. On success the token lands in the TokenStore and
 * GuardianRoot switches to the dashboard by itself, so nothing navigates from here.
 */
@Composable
fun LoginScreen() {
    // viewModel() returns the same AuthViewModel for this owner across recompositions; the factory
    // is consulted only when none exists yet.
    val vm: AuthViewModel = viewModel(factory = AuthViewModel.factory(rememberContainer()))
    val state by vm.state.collectAsStateWithLifecycle()
    // The Google flow needs a Context, so it is captured here for that button's callback.
    val context = LocalContext.current

    // Toggling register keeps email and password, so switching modes needs no retyping.
    var register by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (register) "Регистрация опекуна" else "Вход для опекуна",
            style = MaterialTheme.typography.headlineSmall,
        )
        // The name is asked only when registering.
        if (register) {
            // name stays saved while the field is hidden, so switching back to registration
            // restores it.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Имя") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Values go to the view model exactly as typed, untrimmed, and login ignores name. The
        // button is disabled while loading, so a second tap cannot start a parallel request.
        Button(
            onClick = {
                if (register) vm.register(email, password, name) else vm.login(email, password)
            },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (register) "Зарегистрироваться" else "Войти")
        }
        // The toggle stays enabled during loading and clears neither the fields nor a shown error.
        TextButton(onClick = { register = !register }) {
            Text(if (register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Регистрация")
        }
        // Uses the same loading gate as the main button.
        OutlinedButton(
            onClick = { vm.loginWithGoogle(context) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Войти через Google")
        }
        // The spinner sits below the buttons rather than replacing them.
        if (state.loading) CircularProgressIndicator()
        // Dismissing only clears the message in the view model; the fields keep their values.
        state.error?.let { ErrorBanner(it, onDismiss = vm::clearError) }
    }
}
