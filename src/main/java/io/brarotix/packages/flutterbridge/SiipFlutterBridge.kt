/*
 * Routes every call on one Flutter method channel to a Kotlin service object named by the call.
 * Attaching to the engine creates the channel and makes this object its handler. Attaching to an
 * activity stores that activity and registers three services as activity result listeners. Each
 * call name is split into a service and a method, and its arguments are cast to a map. The pair
 * then goes to the matching service's handleMethod. Services that are handed the activity need one
 * attached when they are called.
 */
package io.brarotix.packages.flutterbridge

import android.app.Activity
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.brarotix.packages.flutterbridge.services.InitializationService
import io.brarotix.packages.flutterbridge.services.ticketing.OfferService
import io.brarotix.packages.flutterbridge.services.ticketing.TicketBundleService
import io.brarotix.packages.flutterbridge.services.ticketing.TicketService
import io.brarotix.packages.flutterbridge.services.ticketing.WalletService
import io.brarotix.packages.flutterbridge.services.user.AuthService
import io.brarotix.packages.flutterbridge.services.user.MailService
import io.brarotix.packages.flutterbridge.services.user.OnboardingService
import io.brarotix.packages.flutterbridge.services.user.PersonService
import io.brarotix.packages.flutterbridge.services.user.ReonboardService

class SiipFlutterBridge: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Dart code reaches this handler only through a MethodChannel created with this same name.
   */
  private val channelName = "siip_flutter_bridge"
  /**
   * Assigned in onAttachedToEngine. Reading it before that, for instance in onDetachedFromEngine
   * without a prior attach, throws.
   */
  private lateinit var channel : MethodChannel
  /**
   * Null whenever no activity is attached. onMethodCall asserts it non-null for the four services
   * that take it.
   */
  private var activity: Activity? = null

  override fun onAttachedToEngine(
    @NonNull flutterPluginBinding: FlutterPluginBinding
  ) {
    channel = MethodChannel(
      flutterPluginBinding.binaryMessenger,
      channelName
    )
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(
    @NonNull binding: FlutterPluginBinding
  ) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Lets the results of activities these services start come back to them through this binding.
    binding.addActivityResultListener(OnboardingService)
    binding.addActivityResultListener(TicketService)
    binding.addActivityResultListener(TicketBundleService)
  }

  /**
   * A configuration change recreates the activity: the old one is let go and the new binding is
   * attached as on a first attach, so services launch from it and get its results.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onMethodCall(
    @NonNull call: MethodCall,
    @NonNull result: Result
  ) {
    // Method names have the form "<service>_<method>"
    val method = call.method
    // For example, "ticket_buy" gives ["ticket", "buy"]. A name with no underscore, or with two
    // such as "a_b_c", yields a size other than 2 and is answered notImplemented.
    val split = method.split('_')

    if (split.size != 2) {
      result.notImplemented()
      return
    }

    val serviceName = split[0]
    val methodName = split[1]

    // The arguments must be a map. A call sent with no arguments or with a list fails this cast
    // before any service is reached.
    @Suppress("UNCHECKED_CAST")
    val args = call.arguments as HashMap<String, Any>

    // Service names must match exactly, and an unknown one gets notImplemented. The four branches
    // pass activity!!, so calling them while no activity is attached throws before the service
    // runs.
    when (serviceName) {
      "reonboard" -> ReonboardService.handleMethod(
        method = methodName,
        args = args,
        result = result
      )
      "person" -> PersonService.handleMethod(
        method = methodName,
        args = args,
        result = result
      )
      "ticket" -> TicketService.handleMethod(
        method = methodName,
        args = args,
        activity = activity!!,
        result = result
      )
      "wallet" -> WalletService.handleMethod(
        method = methodName,
        args = args,
        result = result
      )
      "auth" -> AuthService.handleMethod(
        method = methodName,
        args = args,
        result = result
      )
      "mail" -> MailService.handleMethod(
        method = methodName,
        args = args,
        result = result
      )
      "onboarding" -> OnboardingService.handleMethod(
        method = methodName,
        args = args,
        activity = activity!!,
        result = result
      )
      "offer" -> OfferService.handleMethod(
        method = methodName,
        args = args,
        result = result
      )
      "ticketBundle" -> TicketBundleService.handleMethod(
        method = methodName,
        args = args,
        activity = activity!!,
        result = result
      )
      "initialization" -> InitializationService.handleMethod(
        method = methodName,
        args = args,
        activity = activity!!,
        result = result
      )
      else -> result.notImplemented()
    }
  }
}
