/*
 * Turns element names from a layout into view objects by looking up factory functions stored under
 * lowercased names, so lookups ignore case. Its init block first touches many element and layout
 * companions. A name must be registered before factory is asked for it; otherwise factory throws
 * InvalidLayoutException. Each factory receives the element's attributes, its already built
 * children and its text value.
 */
package com.belrivio.core.shared.layout.inflater

import com.belrivio.core.shared.exception.InvalidLayoutException
import com.belrivio.core.shared.layout.DeviceLayout
import com.belrivio.core.shared.layout.DeviceLayouts
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.Screen
import com.belrivio.core.shared.layout.StaticElements
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.element.Battery
import com.belrivio.core.shared.layout.element.BatteryPercent
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.element.Cell
import com.belrivio.core.shared.layout.element.Charging
import com.belrivio.core.shared.layout.element.HorizontalLine
import com.belrivio.core.shared.layout.element.Icon
import com.belrivio.core.shared.layout.element.Rectangle
import com.belrivio.core.shared.layout.element.ScanResult
import com.belrivio.core.shared.layout.element.StatusBar
import com.belrivio.core.shared.layout.element.Variable
import com.belrivio.core.shared.layout.element.VerticalLine
import com.belrivio.core.shared.util.Throws
import com.soywiz.kds.FastStringMap
import com.soywiz.kds.get
import com.soywiz.kds.set

object ElementFactory
{
	// Keyed by lowercased element name; each entry builds a view from attributes, children and
	// value.
	private val registeredClasses: FastStringMap<(Map<String, String>, Iterable<InflatableView>, String) -> InflatableView> = FastStringMap()

	init
	{
		// Touch each element's companion object to force its initialization
		Cell
		Battery
		Charging
		BelrivioLayout
		DeviceLayouts
		DeviceLayout
		Screen
		StaticElements
		Variable
		Battery
		BatteryPercent
		Icon
		Button
		View
		ScanResult
		HorizontalLine
		VerticalLine
		StatusBar
		Rectangle
	}

	@Throws(InvalidLayoutException::class)
	fun factory(name: String, children: Iterable<InflatableView>, attributes: Map<String, String>, value: String = ""): InflatableView = registeredClasses[name.toLowerCase()]?.let {
		it(attributes, children, value)
	} ?: throw InvalidLayoutException("Could not find View $name. Did you forget to call ElementFactory.registerClass?")

	fun registerClass(name: String, factory: (attributes: Map<String, String>, children: Iterable<InflatableView>, value: String) -> InflatableView)
	{
		// Registering a name that is already present replaces its earlier factory.
		registeredClasses[name.toLowerCase()] = factory
	}
}
