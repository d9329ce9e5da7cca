{ TYPE_BADGES: "Custom badges" }
