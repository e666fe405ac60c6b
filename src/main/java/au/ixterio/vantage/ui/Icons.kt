/*
 * Turns symbol-name strings into Material vector icons and draws them. The function sf is pure:
 * each call runs one when expression over exact, case-sensitive strings. A name is never split on
 * its dots, so "envelope.open.fill" has its own branch and is not built from "envelope". Many
 * names share an icon, and some ".fill" names map to outlined icons. The composable SF asks sf for
 * the vector on each recomposition, then sizes and tints it. The aliased imports (FilledEmail,
 * OutlinedLock and the like) let the filled and outlined icons of the same name sit in one file
 * without clashing.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.automirrored.outlined.Article as AutoMirroredArticle
import androidx.compose.material.icons.filled.AccessTimeFilled
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.NoAccounts
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VolumeMute
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.filled.Badge as FilledBadge
import androidx.compose.material.icons.filled.Email as FilledEmail
import androidx.compose.material.icons.filled.Folder as FilledFolder
import androidx.compose.material.icons.filled.Key as FilledKey
import androidx.compose.material.icons.filled.People as FilledPeople
import androidx.compose.material.icons.filled.Groups as FilledGroups
import androidx.compose.material.icons.filled.AttachFile as FilledAttachFile
import androidx.compose.material.icons.filled.BarChart as FilledBarChart
import androidx.compose.material.icons.filled.Forum as FilledForum
import androidx.compose.material.icons.filled.LocalFireDepartment as FilledLocalFireDepartment
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddShoppingCart
import androidx.compose.material.icons.outlined.AdsClick
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ArrowCircleUp
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.MeetingRoom
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Outbox
import androidx.compose.material.icons.outlined.Payment
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneForwarded
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.Speaker
import androidx.compose.material.icons.outlined.SpeakerGroup
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TableRestaurant
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.TurnRight
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.ViewTimeline
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material.icons.outlined.Drafts as OutlinedDrafts
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.Description as OutlinedDescription
import androidx.compose.material.icons.outlined.Bolt as OutlinedBolt
import androidx.compose.material.icons.outlined.Lock as OutlinedLock
import androidx.compose.material.icons.outlined.PlayArrow as OutlinedPlayArrow
import androidx.compose.material.icons.outlined.Pause as OutlinedPause
import androidx.compose.material.icons.outlined.Cloud as OutlinedCloud
import androidx.compose.material.icons.outlined.SkipNext as OutlinedSkipNext
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Maps SF Symbol names onto Material icons; unknown names fall back to an
 * outlined circle.
 */
fun sf(name: String): ImageVector = when (name) {
    "house" -> Icons.Outlined.Home
    "tray" -> Icons.Outlined.Inbox
    "tray.and.arrow.down" -> Icons.Outlined.MoveToInbox
    "tray.and.arrow.up" -> Icons.Outlined.Outbox
    "tray.full" -> Icons.Outlined.Inbox
    "envelope" -> Icons.Outlined.Email
    "envelope.fill" -> Icons.Filled.FilledEmail
    "envelope.open" -> Icons.Outlined.OutlinedDrafts
    "envelope.open.fill" -> Icons.Filled.Drafts
    "folder" -> Icons.Outlined.Folder
    "folder.fill" -> Icons.Filled.FilledFolder
    "folder.badge.plus" -> Icons.Outlined.CreateNewFolder
    "note.text" -> Icons.Outlined.StickyNote2
    "sidebar.left" -> Icons.Outlined.ViewSidebar
    "text.bubble" -> Icons.AutoMirrored.Outlined.Chat
    "phone" -> Icons.Outlined.Phone
    "phone.fill" -> Icons.Outlined.Phone
    "phone.down" -> Icons.Outlined.CallEnd
    "phone.arrow.up.right" -> Icons.Outlined.PhoneForwarded
    "iphone" -> Icons.Outlined.PhoneIphone
    "pc" -> Icons.Outlined.Computer
    "message", "bubble.left" -> Icons.Outlined.ChatBubbleOutline
    "bubble.left.and.bubble.right" -> Icons.Outlined.Forum
    "message.fill" -> Icons.Filled.Sms
    "gearshape" -> Icons.Outlined.OutlinedSettings
    "gearshape.fill" -> Icons.Filled.Settings
    "puzzlepiece.extension.fill" -> Icons.Outlined.Extension
    "plus" -> Icons.Outlined.Add
    "xmark.circle.fill" -> Icons.Outlined.Cancel
    "xmark" -> Icons.Outlined.Close
    "xmark.octagon" -> Icons.Outlined.Block
    "magnifyingglass" -> Icons.Outlined.Search
    "slider.horizontal.3" -> Icons.Outlined.Tune
    "list.bullet" -> Icons.AutoMirrored.Outlined.FormatListBulleted
    "chevron.right" -> Icons.AutoMirrored.Outlined.KeyboardArrowRight
    "chevron.left" -> Icons.AutoMirrored.Outlined.KeyboardArrowLeft
    "chevron.up" -> Icons.Outlined.KeyboardArrowUp
    "chevron.down" -> Icons.Outlined.KeyboardArrowDown
    "chevron.up.chevron.down" -> Icons.Outlined.UnfoldMore
    "arrow.up" -> Icons.Outlined.ArrowUpward
    "arrow.down" -> Icons.Outlined.ArrowDownward
    "arrow.down.to.line" -> Icons.Outlined.Download
    "arrow.down.circle" -> Icons.Outlined.Download
    "arrow.down.app" -> Icons.Outlined.SystemUpdateAlt
    "bolt" -> Icons.Outlined.OutlinedBolt
    "bolt.fill" -> Icons.Filled.Bolt
    "calendar" -> Icons.Outlined.CalendarToday
    "calendar.badge.plus" -> Icons.Outlined.EditCalendar
    "calendar.badge.clock" -> Icons.Outlined.EventAvailable
    "wallet" -> Icons.Outlined.AccountBalanceWallet
    "wallet.bifold" -> Icons.Outlined.AccountBalanceWallet
    "text.badge.plus" -> Icons.AutoMirrored.Outlined.PlaylistAdd
    "eye" -> Icons.Outlined.Visibility
    "eye.slash" -> Icons.Outlined.VisibilityOff
    "checkmark" -> Icons.Rounded.Check
    "checkmark.circle" -> Icons.Outlined.OutlinedCheckCircle
    "checkmark.circle.fill" -> Icons.Filled.CheckCircle
    "checkmark.square.fill" -> Icons.Filled.CheckBox
    "checkmark.seal.fill" -> Icons.Filled.Verified
    "square" -> Icons.Outlined.CheckBoxOutlineBlank
    "circle" -> Icons.Outlined.Circle
    "clock.arrow.circlepath" -> Icons.Outlined.History
    "clock" -> Icons.Outlined.Schedule
    "clock.fill" -> Icons.Filled.WatchLater
    "clock.badge.exclamationmark.fill" -> Icons.Filled.AccessTimeFilled
    "person.crop.circle" -> Icons.Outlined.AccountCircle
    "person" -> Icons.Outlined.Person
    "person.fill" -> Icons.Outlined.Person
    "person.2.fill" -> Icons.Filled.FilledPeople
    "person.3.fill" -> Icons.Filled.FilledGroups
    "person.2.wave.2.fill" -> Icons.Filled.FilledGroups
    "chart.bar.xaxis" -> Icons.Outlined.ViewTimeline
    "chart.bar.fill" -> Icons.Filled.FilledBarChart
    "chart.bar" -> Icons.Outlined.BarChart
    "arrow.turn.up.right" -> Icons.Outlined.TurnRight
    "sparkle" -> Icons.Outlined.AutoAwesome
    "paperclip" -> Icons.Outlined.AttachFile
    "paperclip.circle.fill" -> Icons.Filled.FilledAttachFile
    "info.circle" -> Icons.Outlined.Info
    "exclamationmark.triangle" -> Icons.Outlined.WarningAmber
    "exclamationmark.triangle.fill" -> Icons.Filled.Warning
    "exclamationmark.circle" -> Icons.Outlined.ErrorOutline
    "lock" -> Icons.Outlined.OutlinedLock
    "lock.fill" -> Icons.Filled.Lock
    "key" -> Icons.Outlined.Key
    "key.fill" -> Icons.Filled.FilledKey
    "person.badge.key" -> Icons.Outlined.Badge
    "person.badge.key.fill" -> Icons.Filled.FilledBadge
    "person.3" -> Icons.Outlined.Groups
    "person.2" -> Icons.Outlined.People
    "person.2.badge.gearshape" -> Icons.Outlined.ManageAccounts
    "server.rack" -> Icons.Outlined.Dns
    "wifi" -> Icons.Outlined.Wifi
    "cube" -> Icons.Outlined.ViewInAr
    "globe", "safari" -> Icons.Outlined.Language
    "keyboard" -> Icons.Outlined.Keyboard
    "table.furniture" -> Icons.Outlined.TableRestaurant
    "circle.lefthalf.filled" -> Icons.Outlined.Contrast
    "line.3.horizontal.decrease.circle.fill" -> Icons.Filled.FilterList
    "square.and.arrow.down" -> Icons.Outlined.Download
    "square.and.pencil" -> Icons.Outlined.EditNote
    "arrow.clockwise" -> Icons.Outlined.Refresh
    "arrow.triangle.2.circlepath" -> Icons.Outlined.Sync
    "archivebox" -> Icons.Outlined.Archive
    "powerplug" -> Icons.Outlined.Power
    "doc.text" -> Icons.Outlined.OutlinedDescription
    "doc.richtext" -> Icons.Outlined.Article
    "doc.text.fill" -> Icons.Filled.Description
    "doc.on.doc" -> Icons.Outlined.ContentCopy
    "person.crop.square" -> Icons.Outlined.AccountBox
    "lightbulb" -> Icons.Outlined.Lightbulb
    "tag" -> Icons.Outlined.Sell
    "number" -> Icons.Outlined.Tag
    "person.wave" -> Icons.Outlined.RecordVoiceOver
    "person.badge.plus" -> Icons.Outlined.PersonAdd
    "arrow.uturn.backward" -> Icons.AutoMirrored.Outlined.Undo
    "chart.line.uptrend.xyaxis" -> Icons.Outlined.ShowChart
    "faceid" -> Icons.Outlined.Fingerprint
    "doc" -> Icons.Outlined.InsertDriveFile
    "doc.plaintext" -> Icons.AutoMirrored.Outlined.AutoMirroredArticle
    "creditcard" -> Icons.Outlined.CreditCard
    "nosign" -> Icons.Outlined.Block
    "airplane" -> Icons.Outlined.Flight
    "heart" -> Icons.Outlined.FavoriteBorder
    "minus" -> Icons.Outlined.Remove
    "dollarsign" -> Icons.Outlined.AttachMoney
    "dollarsign.circle" -> Icons.Outlined.MonetizationOn
    "banknote" -> Icons.Outlined.Payments
    "mappin" -> Icons.Outlined.Place
    "sun.max" -> Icons.Outlined.WbSunny
    "flame" -> Icons.Outlined.LocalFireDepartment
    "wave.3.right" -> Icons.Outlined.Sensors
    "brain" -> Icons.Outlined.Psychology
    "snowflake" -> Icons.Outlined.AcUnit
    "gauge" -> Icons.Outlined.Speed
    "hourglass" -> Icons.Outlined.HourglassEmpty
    "ellipsis" -> Icons.Outlined.MoreHoriz
    "square.grid.2x2" -> Icons.Outlined.GridView
    "stop.fill" -> Icons.Filled.Stop
    "building" -> Icons.Outlined.Business
    "pencil" -> Icons.Outlined.Edit
    "trash" -> Icons.Outlined.Delete
    "shippingbox" -> Icons.Outlined.Inventory2
    "megaphone" -> Icons.Outlined.Campaign
    "cart" -> Icons.Outlined.ShoppingCart
    "bag.fill" -> Icons.Outlined.ShoppingBag
    "exclamationmark.shield" -> Icons.Outlined.GppMaybe
    "qrcode" -> Icons.Outlined.QrCode
    "at" -> Icons.Outlined.AlternateEmail
    "arrow.left.arrow.right" -> Icons.Outlined.SwapHoriz
    "arrowshape.turn.up.left" -> Icons.AutoMirrored.Outlined.Reply
    "cursorarrow.click" -> Icons.Outlined.AdsClick
    "person.crop.circle.badge.exclamationmark.fill" -> Icons.Filled.NoAccounts
    "arrow.up.right" -> Icons.Outlined.NorthEast
    "network" -> Icons.Outlined.Lan
    "waveform.path.ecg" -> Icons.Outlined.MonitorHeart
    "wrench.and.screwdriver" -> Icons.Outlined.Build
    "hand.raised.fill" -> Icons.Filled.PanTool
    "checklist" -> Icons.Outlined.Checklist
    "doc.badge.plus" -> Icons.AutoMirrored.Outlined.NoteAdd
    "text.alignleft" -> Icons.AutoMirrored.Outlined.Notes
    "arrow.right.circle.fill" -> Icons.Filled.ArrowCircleRight
    "pause.fill" -> Icons.Filled.Pause
    "bell" -> Icons.Outlined.Notifications
    "speaker.wave.2.fill", "speaker.wave.3.fill" -> Icons.Filled.VolumeUp
    "bag" -> Icons.Outlined.ShoppingBag
    "hifispeaker" -> Icons.Outlined.Speaker
    "rectangle.split.3x1" -> Icons.Outlined.ViewColumn
    "door.left.hand.open" -> Icons.Outlined.MeetingRoom
    "link" -> Icons.Outlined.Link
    "photo" -> Icons.Outlined.Image
    "arrow.up.right.square" -> Icons.AutoMirrored.Outlined.OpenInNew
    "square.grid.3x3" -> Icons.Outlined.GridOn
    "envelope.badge.fill" -> Icons.Filled.MarkEmailUnread
    "play.fill" -> Icons.Filled.PlayArrow
    "play" -> Icons.Outlined.OutlinedPlayArrow
    "pause" -> Icons.Outlined.OutlinedPause
    "arrow.right" -> Icons.AutoMirrored.Outlined.ArrowForward
    "arrow.down.left" -> Icons.Outlined.SouthWest
    "waveform" -> Icons.Outlined.GraphicEq
    "cpu" -> Icons.Outlined.Memory
    "gauge.with.dots.needle.33percent" -> Icons.Outlined.Speed
    "externaldrive" -> Icons.Outlined.SaveAlt
    "repeat" -> Icons.Outlined.Repeat
    "briefcase.fill" -> Icons.Outlined.WorkOutline
    "icloud.fill" -> Icons.Filled.Cloud
    "cart.badge.plus" -> Icons.Outlined.AddShoppingCart
    "person.circle" -> Icons.Outlined.AccountCircle
    "photo.on.rectangle" -> Icons.Outlined.PhotoLibrary
    "tablecells" -> Icons.Outlined.TableChart
    "arrow.up.circle" -> Icons.Outlined.ArrowCircleUp
    "eraser" -> Icons.Outlined.CleaningServices
    "touchid" -> Icons.Outlined.Fingerprint
    "paperplane.fill", "paperplane" -> Icons.AutoMirrored.Outlined.Send
    "arrow.triangle.branch" -> Icons.Outlined.AccountTree
    "table.furniture.fill" -> Icons.Outlined.TableRestaurant
    "book.closed" -> Icons.Outlined.Book
    "person.fill.xmark" -> Icons.Filled.PersonOff
    "figure.walk" -> Icons.AutoMirrored.Outlined.DirectionsWalk
    "building.2" -> Icons.Outlined.Business
    "printer" -> Icons.Outlined.Print
    "minus.circle" -> Icons.Outlined.RemoveCircleOutline
    "forward.end.fill" -> Icons.Filled.SkipNext
    "circle.grid" -> Icons.Outlined.Apps
    "dollarsign.square" -> Icons.Outlined.Payments
    "tv" -> Icons.Outlined.Tv
    "cloud" -> Icons.Outlined.OutlinedCloud
    "equal" -> Icons.Outlined.DragHandle
    "newspaper" -> Icons.Outlined.Newspaper
    "hifispeaker.2" -> Icons.Outlined.SpeakerGroup
    "minus.circle.fill" -> Icons.Filled.RemoveCircle
    "storefront.fill" -> Icons.Filled.Storefront
    "speaker.fill" -> Icons.Filled.VolumeMute
    "chair.lounge.fill" -> Icons.Filled.Chair
    "x.square.fill" -> Icons.Filled.QrCode2
    "building.columns" -> Icons.Outlined.AccountBalance
    "creditcard.and.123" -> Icons.Outlined.Payment
    "largecircle.fill.circle" -> Icons.Outlined.RadioButtonChecked
    "forward.end" -> Icons.Outlined.OutlinedSkipNext
    "bubble.left.and.bubble.right.fill" -> Icons.Filled.FilledForum
    "speaker.slash.fill" -> Icons.Filled.VolumeOff
    "flame.fill" -> Icons.Filled.FilledLocalFireDepartment
    "arrow" -> Icons.AutoMirrored.Outlined.ArrowForward
    "exclamationmark.circle.fill" -> Icons.Filled.Error
    "face.smiling" -> Icons.Outlined.SentimentSatisfied
    "hifispeaker.fill" -> Icons.Outlined.Speaker
    "person.crop.circle.badge.xmark" -> Icons.Filled.PersonOff
    else -> Icons.Outlined.Circle
}

/** Render an SF Symbol name as a Material [Icon], sized at 1.25 × [size] dp. */
@Composable
fun SF(name: String, size: Float, color: Color = Color.Unspecified, modifier: Modifier = Modifier, tint: Color = color) {
    // The icon is drawn at 1.25 times the size argument: size 16f gives 20.dp, and 0f gives a
    // zero-sized icon. The size modifier goes after the caller's modifier, so a size the caller
    // already set constrains it first. A null contentDescription leaves the icon with no spoken
    // label, so any meaning must come from nearby text. tint defaults to color, and color defaults
    // to Color.Unspecified, in which case no tint is applied. Passing only color tints the icon;
    // passing tint overrides color.
    Icon(
        imageVector = sf(name),
        contentDescription = null,
        modifier = modifier.size((size * 1.25f).dp),
        tint = tint,
    )
}
