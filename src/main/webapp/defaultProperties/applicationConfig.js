{
	"kudos": {"contextRoot": "/kudos"},
	"profiles": {"url": "<SERVER_URL>", "secureUrl": "<SECURE_SERVER_URL>", "contextRoot": "/profiles"},
	"widgetContainer_opensocial": {"contextRoot": "/connections/opensocial"},
	"common_resources": {"url": "<SERVER_URL>", "secureUrl": "<SECURE_SERVER_URL>", "contextRoot": "/connections/resources"}
}
